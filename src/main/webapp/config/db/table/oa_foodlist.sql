create table oa_foodlist
(
id numeric(18,0) not null,
unit int null,
name varchar(255) null,
category varchar(255) null,
feature varchar(1000) null,
material varchar(1000) null,
img varchar(255) null,
price numeric(18,2) null,
displayorder int null,
primary key (id)
)
