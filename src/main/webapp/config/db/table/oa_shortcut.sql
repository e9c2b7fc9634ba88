create table oa_shortcut
(
id varchar(50) not null,
user_id int null,
name varchar(255) null,
url varchar(1000) null,
param varchar(1000) null,
img varchar(255) null,
tip varchar(1000) null,
displayorder int null,
primary key (id)
)
