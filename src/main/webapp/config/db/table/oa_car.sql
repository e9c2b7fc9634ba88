create table oa_car
(
id int identity not null,
unit int null,
groupid int null,
no varchar(50) null,
type_ varchar(50) null,
model varchar(255) null,
driver varchar(255) null,
state varchar(50) null,
comment_ varchar(1000) null,
displayorder int null,
primary key (id)
)
