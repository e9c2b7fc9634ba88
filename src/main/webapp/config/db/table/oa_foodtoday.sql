create table oa_foodtoday
(
id numeric(18,0) not null,
unit int null,
foodid int null,
price numeric(18,2) null,
displayorder int null,
primary key (id)
)
