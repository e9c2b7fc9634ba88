create table oa_unit_property
(
id varchar(50) not null,
unit int null,
name varchar(255) null,
value text null,
bz varchar(1000) null,
primary key (id)
)
